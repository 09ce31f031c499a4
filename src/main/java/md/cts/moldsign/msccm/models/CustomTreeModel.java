/*
 * Shows a list of certificates as a single chain with one branch: the last element is the root,
 * each node's only child is the element before it, and the element at index 0 is the one leaf. For
 * a list [A, B, C] the tree is C, then B, then A. The list is stored by reference and never
 * changed here, and listeners are ignored.
 */
package md.cts.moldsign.msccm.models;

import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import md.cts.moldsign.transferobjects.models.CertificateModel;

public class CustomTreeModel implements TreeModel
{

	private List<CertificateModel> certificates;

	public CustomTreeModel(List<CertificateModel> certificates)
	{
		this.certificates = certificates;
	}

	@Override
	public Object getRoot()
	{
		// Requires a non-empty list.
		return certificates.get(certificates.size() - 1);
	}

	@Override
	public Object getChild(Object parent, int index)
	{
		// Ignores index and finds the parent's position by equals, then returns the element before
		// it. A parent that is not in the list falls back to the element at index 0.
		for (int i = 0; i < certificates.size(); i++) {
			CertificateModel object = certificates.get(i);

			if (parent.equals(object)) {
				return certificates.get(i - 1);
			}
		}

		return certificates.get(0);
	}

	@Override
	public int getChildCount(Object parent)
	{
		// Always 1; whether a node can have children is decided only by isLeaf.
		return 1;
	}

	@Override
	public boolean isLeaf(Object node)
	{
		return node.equals(certificates.get(0));
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{

	}

	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		// Always 0, because each node has at most one child.
		return 0;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l)
	{

	}

	@Override
	public void removeTreeModelListener(TreeModelListener l)
	{

	}

}
