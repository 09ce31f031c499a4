/*
 * Swing panel base whose subclasses receive a selected file name and an operation string.
 */
package md.cts.moldsign.msccm;

import javax.swing.JPanel;

public abstract class TabPanel extends JPanel
{

	public abstract void setSelectedFile(String operation, String name);
	
}
