/*
 * Holds one folder, document or page row as it is read from or written to the store, with its type
 * fixed at construction. Equality and the hash use only id and type, so a folder and a document
 * with the same id stay distinct. A date of -1 means unset.
 */
package com.raltenia.scanner.data;

import java.io.Serializable;

public class ScanItem implements Serializable {

    public long id;
    public long parentId = 0;
    public long dateCreated = -1;
    public long dateModified = -1;
    public String name;
    public int childCount;
    public String imageUri;
    public int itemPosition;

    @Override
    public boolean equals(Object o) {
        if (o instanceof ScanItem) {
            return (id == ((ScanItem) o).id) && (getType() == ((ScanItem) o).getType());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(id).hashCode() + getType();
    }

    @Override
    public String toString() {
        return "id = " + id + " parentId = " + parentId + " childCount = " + childCount + " type = " + type;
    }

    private int type;

    public ScanItem(int type){
        this.type = type;
    }

    public int getType(){
        return type;
    }
}
