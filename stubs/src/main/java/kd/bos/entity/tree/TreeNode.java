// Stand-in of the platform's tree node: its parent's id, its id and its text.
package kd.bos.entity.tree;

public class TreeNode {

    private final String parentid;

    private final String id;

    private final String text;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    @Override
    public String toString() {
        return text + " id=" + id + " parent=" + parentid;
    }
}
