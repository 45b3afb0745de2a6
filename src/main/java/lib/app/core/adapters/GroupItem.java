package lib.app.core.adapters;

/**
 * A tile of the groups strip: a group (flag 2) or the Begin/Back tile (another flag).
 */
public class GroupItem {
    private String name;
    private int flag;

    public GroupItem(String name, int flag) {
        this.name = name;
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return name;
    }
}
