/*
 * Builds the main application window: a banner image above a tabbed pane holding the signing,
 * verification, encryption/decryption and safe-delete panels. The no-argument constructor sets the
 * tab-pane UI defaults, then builds the generated layout, then creates the panels and adds them as
 * tabs. setUI runs first so the JTabbedPane created in initComponents reads the adjusted defaults
 * when its UI delegate is installed. The panels map, keyed by the tab constants, is filled by
 * initTabs and read by the argument constructor, which passes a file to the matching panel and
 * brings that tab to the front.
 */
package md.cts.moldsign.msccm;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import md.cts.moldsign.msccm.panels.SignMultipleFilesPanel;
import md.cts.moldsign.msccm.panels.SignatureInfoPanel;
import md.cts.moldsign.msccm.panels.tabs.EncryptionDecryptionPanel;
import md.cts.moldsign.msccm.panels.tabs.SafeDeletePanel;

public class MainScreen extends javax.swing.JFrame
{

	/**
	 * Resolved against the default locale when the window is constructed, so the locale that main
	 * sets beforehand decides the language of the tab titles.
	 */
	private ResourceBundle rbundle = ResourceBundle.getBundle("translations");

	/**
	 * These keys also equal the tab indexes, because initTabs adds the tabs in this same order.
	 */
	public static final Integer SIGN_TAB = 0;
	public static final Integer VERIFY_TAB = 1;
	public static final Integer ENCRYPT_DECRYPT_TAB = 2;
	public static final Integer SAFE_DELETE_TAB = 3;

	private Map<Integer, TabPanel> panels = new HashMap<>(4);

    public MainScreen()
    {
        setUI();
        
        initComponents();
        
        initTabs();
    }
	
	/**
	 * Acts only when there are at least two arguments: args[0] is the operation and args[1] the
	 * file, and any further arguments are ignored. An unrecognised operation leaves selectedPanel
	 * null, so the window opens on the first tab with no file set.
	 */
	public MainScreen(String[] args)
	{
		this();
		if (args.length > 1) {
			String operation = args[0];
			String fileName = args[1];
			

			// Makes the match tolerant of case and surrounding spaces, so " -SIGN " selects the
			// signing panel.
			operation = operation.trim().toLowerCase();
			
			TabPanel selectedPanel = null;
			
			if ("-sign".equals(operation)) {
				selectedPanel = panels.get(SIGN_TAB);
				// strip the custom URL scheme and its trailing character
				if(fileName.toLowerCase().contains("moldsign://")){
					fileName = fileName.replaceFirst("(?i)moldsign://", "");
					
					fileName = fileName.substring(0, fileName.length()-1);
				}
			}
			if ("-verify".equals(operation)) {
				selectedPanel = panels.get(VERIFY_TAB);
			}
			// All four encrypt/decrypt operations share one panel; the normalised operation string
			// passed to setSelectedFile is the only thing that tells them apart.
			if ("-encr_pass".equals(operation)) {
				selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
			}
			if ("-decr_pass".equals(operation)) {
				selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
			}
			if ("-encr_cert".equals(operation)) {
				selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
			}
			if ("-decr_cert".equals(operation)) {
				selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
			}
			if ("-delete".equals(operation)) {
				selectedPanel = panels.get(SAFE_DELETE_TAB);
			}
			
			if (selectedPanel != null) {
				// setSelectedComponent needs the panel to already be a tab of tabMenu, which holds
				// because this() ran initTabs.
				selectedPanel.setSelectedFile(operation, fileName);
				tabMenu.setSelectedComponent(selectedPanel);
			}
		}
	}

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        tabMenu = new JTabbedPane();
        jLabel1 = new JLabel();

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // Loads the same "translations" bundle a second time, separately from the rbundle field,
        // only to read the window title.
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
		setTitle(bundle.getString("application.name"));
        setBackground(Color.WHITE);
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/md/cts/moldsign/msccm/resources/pki icon.png")));
        setMinimumSize(getPreferredSize());
        setResizable(false);

        jPanel1.setBackground(Color.WHITE);
        jPanel1.setPreferredSize(new Dimension(500, 254));

        tabMenu.setBackground(Color.WHITE);
        tabMenu.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        tabMenu.setDoubleBuffered(true);
        tabMenu.setOpaque(true);
        tabMenu.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                tabMenuStateChanged(evt);
            }
        });

        jLabel1.setBackground(Color.WHITE);
        jLabel1.setIcon(new ImageIcon(getClass().getResource("/md/cts/moldsign/msccm/resources/MoldSign 2.jpg"))); // NOI18N
        jLabel1.setOpaque(true);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally the banner and the tab pane both stretch across the full panel width.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jLabel1, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 706, Short.MAX_VALUE)
            .addComponent(tabMenu)
        );
        // Vertically the banner keeps its natural height, and after a small related gap the tab
        // pane takes the rest, starting from 502.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(tabMenu, GroupLayout.DEFAULT_SIZE, 502, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 706, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 542, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        // Sizes the frame to the preferred sizes worked out by the two layouts.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Only prints the newly selected index to standard output on each tab change.
     */
    private void tabMenuStateChanged(ChangeEvent evt)//GEN-FIRST:event_tabMenuStateChanged
    {//GEN-HEADEREND:event_tabMenuStateChanged
        System.out.println(tabMenu.getSelectedIndex());
    }//GEN-LAST:event_tabMenuStateChanged
	
	/**
	 * Each panel is created once and stored in the map before it is added, so the argument
	 * constructor can look it up and select it by key. If an icon is missing, createImageIcon
	 * returns null and the tab is shown with text only.
	 */
	private void initTabs()
	{
		panels.put(SIGN_TAB, new SignMultipleFilesPanel());
		panels.put(VERIFY_TAB, new SignatureInfoPanel());
		panels.put(ENCRYPT_DECRYPT_TAB, new EncryptionDecryptionPanel());
		panels.put(SAFE_DELETE_TAB, new SafeDeletePanel());
		
		ImageIcon sign = createImageIcon("/md/cts/moldsign/msccm/resources/icon_sign.png");
		ImageIcon verify = createImageIcon("/md/cts/moldsign/msccm/resources/icon_verify.png");
		ImageIcon encrypt = createImageIcon("/md/cts/moldsign/msccm/resources/icon_encrypt.png");
		ImageIcon decrypt = createImageIcon("/md/cts/moldsign/msccm/resources/icon_decrypt.png");
		ImageIcon settings = createImageIcon("/md/cts/moldsign/msccm/resources/icon_settings.png");
		ImageIcon info = createImageIcon("/md/cts/moldsign/msccm/resources/icon_info.png");
		ImageIcon delete = createImageIcon("/md/cts/moldsign/msccm/resources/icon_trash.png");
		
		
		tabMenu.addTab(rbundle.getString("sign.btn.sign"), sign, panels.get(SIGN_TAB));
		tabMenu.addTab(rbundle.getString("verify.btn.verify"), verify, panels.get(VERIFY_TAB));
		tabMenu.addTab(rbundle.getString("btn.encrypt_decrypt"), encrypt, panels.get(ENCRYPT_DECRYPT_TAB));
		tabMenu.addTab(rbundle.getString("btn.safe_delete"), delete, panels.get(SAFE_DELETE_TAB));
		
		tabMenu.setBorder(null);
		
		// Sets the gap for this pane directly, on top of the application-wide default set in
		// setUI.
		tabMenu.putClientProperty("TabbedPane.textIconGap", 10);
	}
	
	/**
	 * UIManager keys are global, so these insets and this gap apply to every JTabbedPane created
	 * after this call, not only to this window's.
	 */
	private void setUI() {
		UIManager.put("TabbedPane.tabInsets", new Insets(5, 5, 5, 5));
		UIManager.put("TabbedPane.textIconGap", 10);
	}

	/**
	 * The leading slash makes the path absolute from the classpath root. A missing resource is
	 * reported on standard error and yields null, so callers must accept a null icon.
	 */
	protected static ImageIcon createImageIcon(String path) {
		URL imgURL = MainScreen.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		}
		else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
    }
    
    private void initDimension(){
        this.pack();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JTabbedPane tabMenu;
    // End of variables declaration//GEN-END:variables
}
