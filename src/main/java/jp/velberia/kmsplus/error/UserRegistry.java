/*
 * Holds purchases and sku details in two hash maps, each keyed by the entry's name, so adding an
 * entry whose name is already present replaces the earlier one.
 */
package jp.velberia.kmsplus.error;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserRegistry {
    UserRegistry() {

    }

    private Map<String, SkuDetails> groups = new HashMap<>();
    private Map<String, Purchase> items = new HashMap<>();

    /**
     * Scans every purchase and collects the names whose group name equals the argument; an empty
     * list means no match.
     */
    List<String> findNamesByGroup(String groupname) {
        List<String> names = new ArrayList<>();
        for (Purchase c : items.values()) {
            if (c.getGroupName().equals(groupname)) {
                names.add(c.getName());
            }
        }

        return names;
    }

    public Map<String, Purchase> getItems() {
        return items;
    }

    void addItem(Purchase item) {
        this.items.put(item.getName(), item);
    }

    void addGroup(SkuDetails group) {
        this.groups.put(group.getName(), group);
    }

    public Map<String, SkuDetails> getGroups() {
        return groups;
    }

    /**
     * Looks up by the key addItem used, which is the purchase's name.
     */
    public Purchase getItem(String userid) {
        return items.get(userid);
    }

}
