/*
 * Presents XAdES signatures as a Swing tree whose root is the fixed string "Signatures". The
 * root's children are the top-level signatures, and each signature's children are its
 * counter-signatures, nested to any depth. Any node that is not an XAdESSignatureModel is treated
 * as the root. Listener registration does nothing, so a JTree is not told when setSignatures or
 * removeSignature changes the data and shows the change only when it re-reads the model. getParent
 * and removeSignature both search the whole tree depth-first.
 */
package md.cts.moldsign.msccm.models;

import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;

public class CustomSignatureModel implements TreeModel
{

	/**
	 * Stored by reference, not copied; removeSignature changes this list and the nested
	 * counter-signature lists in place, so they must be mutable.
	 */
	private List<XAdESSignatureModel> signatures;

	public CustomSignatureModel()
	{
	}

	public CustomSignatureModel(List<XAdESSignatureModel> signatures)
	{
		this.signatures = signatures;
	}

	public void setSignatures(List<XAdESSignatureModel> signatures)
	{
		this.signatures = signatures;
	}

	@Override
	public Object getRoot()
	{
		return "Signatures";
	}

	@Override
	public Object getChild(Object parent, int index)
	{
		List<XAdESSignatureModel> counterSig;

		// The root string falls into the else branch and selects the top-level list.
		if (parent instanceof XAdESSignatureModel) {
			XAdESSignatureModel sigModel = (XAdESSignatureModel) parent;
			counterSig = sigModel.getCounterSignatures();
		}
		else {
			counterSig = signatures;
		}

		return counterSig.get(index);
	}

	@Override
	public int getChildCount(Object parent)
	{
		if (parent instanceof XAdESSignatureModel) {
			XAdESSignatureModel sig = (XAdESSignatureModel) parent;
			if (sig.getCounterSignatures() != null) {
				return sig.getCounterSignatures().size();
			}

			return 0;
		}
		else {
			return signatures.size();
		}
	}

	/**
	 * Returns null for top-level signatures, whose parent is the root string rather than a
	 * signature, and for any node that is not a signature.
	 */
	public XAdESSignatureModel getParent(Object node)
	{
		XAdESSignatureModel result = null;

		if (node instanceof XAdESSignatureModel) {
			XAdESSignatureModel signature = (XAdESSignatureModel) node;

			for (XAdESSignatureModel model : signatures) {
				result = getParent(signature, model);

				if (result != null) {
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Depth-first search: for A with counter-signature B, and B with counter-signature C, looking
	 * for C checks B (no match), recurses into B, finds C and returns B.
	 */
	private XAdESSignatureModel getParent(XAdESSignatureModel child, XAdESSignatureModel parentSearch)
	{
		XAdESSignatureModel result = null;

		if (parentSearch.getCounterSignatures() == null) {
			return null;
		}

		List<XAdESSignatureModel> counterSignatures = parentSearch.getCounterSignatures();

		for (XAdESSignatureModel sig : counterSignatures) {
			if (sig.equals(child)) {
				result = parentSearch;

				break;
			}
			else {
				result = getParent(child, sig);
				if (result != null) {
					break;
				}
			}
		}

		return result;
	}

	@Override
	public boolean isLeaf(Object node)
	{
		if (node instanceof XAdESSignatureModel) {
			XAdESSignatureModel sig = (XAdESSignatureModel) node;
			if (sig.getCounterSignatures() != null) {
				return sig.getCounterSignatures().size() > 0 ? false : true;
			}

			return true;
		}
		else {
			// The root counts as a leaf when the list is null or empty, which makes a JTree show
			// it as a plain node.
			if (signatures != null && signatures.size() > 0) {
				return false;
			}

			return true;
		}
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{

	}

	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		// This local shadows the field; it stays as the top-level list unless the parent is a
		// signature.
		List<XAdESSignatureModel> signatures = this.signatures;

		if (parent instanceof XAdESSignatureModel) {
			XAdESSignatureModel parentModel = (XAdESSignatureModel) parent;
			signatures = parentModel.getCounterSignatures();
		}

		for (int i = 0; i < signatures.size(); i++) {
			XAdESSignatureModel childModel = signatures.get(i);
			if (childModel.equals(child)) {
				return i;
			}
		}

		// -1 means the child was not found under this parent, as the TreeModel contract requires.
		return -1;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l)
	{

	}

	@Override
	public void removeTreeModelListener(TreeModelListener l)
	{

	}

	public List<XAdESSignatureModel> getSignatures()
	{
		return this.signatures;
	}

	/**
	 * Removes only the first signature, in depth-first order, whose id matches, and reports
	 * whether one was removed.
	 */
	public boolean removeSignature(String signatureReference)
	{
		return removeSignature(signatures, signatureReference);
	}

	private boolean removeSignature(List<XAdESSignatureModel> list, String signatureReference)
	{
		// For top-level [S1] where S1 has counter-signature S2, removing "S2" finds no match at
		// S1, recurses into S1's list and removes S2 there. Returning right after list.remove
		// keeps the loop from continuing over the changed list.
		for (XAdESSignatureModel signature : list) {
			if (signature.getId().equals(signatureReference)) {
				list.remove(signature);
				return true;
			}
			else if (signature.getCounterSignatures() != null && signature.getCounterSignatures().size() > 0) {
				if (removeSignature(signature.getCounterSignatures(), signatureReference)) {
					return true;
				}
			}
		}

		return false;
	}

}
