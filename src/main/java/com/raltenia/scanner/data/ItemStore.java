/*
 * Stores a tree of folders, documents and pages in SQLite, with one table per type, where each row
 * points to its parent through parent_id. Each parent keeps a child_count and a cover image_uri.
 * Type codes 0, 1 and 2 map to the folder, document and page tables, and the folder with id 0 is
 * the root. Inserting, deleting, copying and combining keep the parent's count and cover in step:
 * they load the parent, change the ScanItem and write it back with updateItem. One lazily created
 * instance holds the writable database used by every call.
 */
package com.raltenia.scanner.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.raltenia.scanner.files.DebugLog;
import com.raltenia.scanner.files.ImageUtils;
import com.raltenia.scanner.files.Preferences;

import java.util.ArrayList;
import java.util.List;

public class ItemStore {

    private SQLiteDatabase database;
    private Preferences settings;

    private static ItemStore instance;

    private ItemStore() {
        database = new DatabaseHelper().getWritableDatabase();
        settings = Preferences.getInstance();
    }

    public static ItemStore getInstance() {
        if (instance == null) {
            instance = new ItemStore();
        }
        return instance;
    }

    // Item types: 0 = folder, 1 = document, 2 = page
    private String typeTable(int type) {
        // Any other type yields null, and queryChildren then returns null instead of a list.
        return type == 2 ? "page" : (type == 1 ? "document" : (type == 0 ? "folder" : null));
    }

    /**
     * Maps a child's type to the table that holds its parent: folders and documents sit under
     * folders, and pages sit under documents. Unknown types give null, which makes insertItem
     * return -1.
     */
    private String parentTable(int type) {
        return type == 1 ? "folder" : (type == 2 ? "document" : (type == 0 ? "folder" : null));
    }

    /**
     * Returns the new row id, or -1 when the type is unknown, the parent row is missing or the
     * parent update fails. A parent other than the root first gets its child_count raised by one,
     * and if it had no children its image_uri becomes the new item's image. The item's
     * itemPosition becomes the old count plus one, so a document with 3 pages gives a new page
     * position 4. Under the root the count stays 0, so the position is 1. The item's id field is
     * not set.
     */
    public long insertItem(ScanItem item) {
        String tableName = typeTable(item.getType());
        // -1 is the ScanItem default, so an item with no explicit modification time inherits its
        // creation time.
        if (item.dateModified == -1) {
            item.dateModified = item.dateCreated;
        }

        long result;

        String parentTableName = parentTable(item.getType());

        if (TextUtils.isEmpty(parentTableName)) {
            result = -1;
        } else {
            String selection = "id=" + item.parentId;
            Cursor cursor = database.query(parentTableName, null, selection, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                int childCount = 0;

                // the root folder keeps no child count
                if (!"folder".equals(parentTableName) || item.parentId != 0) {
                    long affectedRows;

                    if (cursor.moveToFirst()) {
                        long id = cursor.getLong(cursor.getColumnIndex("id"));
                        childCount = cursor.getInt(cursor.getColumnIndex("child_count"));

                        ContentValues values = new ContentValues();
                        // Folder parents keep their modification time; only a document parent is
                        // touched.
                        if (!"folder".equals(parentTableName)) {
                            values.put("date_modified", System.currentTimeMillis());
                        }
                        values.put("child_count", childCount + 1);
                        if (childCount == 0) {
                            values.put("image_uri", item.imageUri);
                        }
                        affectedRows = database.update(parentTableName, values, "id=" + id, null);
                    } else {
                        affectedRows = -1;
                    }

                    cursor.close();

                    // Returning here skips the insert, so no child row is added unless its
                    // parent's count was raised.
                    if (affectedRows <= 0) {
                        DebugLog.debug("update parent item fail");
                        return -1;
                    }
                }
                item.itemPosition = childCount + 1;

                ContentValues values = new ContentValues();
                values.put("parent_id", item.parentId);
                values.put("date_created", item.dateCreated);
                values.put("date_modified", item.dateModified);
                // Pages store no name, so that column stays null for them.
                if ((item.getType() == 0) || (1 == item.getType())) {
                    values.put("name", item.name);
                }
                values.put("image_uri", item.imageUri);
                values.put("item_position", item.itemPosition);

                result = database.insert(tableName, null, values);
            } else {
                DebugLog.debug("fail to find parent item");
                result = -1;
            }
            // This closes the cursor in the two paths the branch above leaves open: a root-folder
            // parent and a parent that was not found.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns every document below parentId at any depth, but no folders. Documents from nested
     * folders come first, found depth-first, followed by the documents directly under parentId.
     * For example, a root that holds folder F with D1, and also D2 directly, yields [D1, D2].
     */
    public List<ScanItem> listAllChildren(long parentId) {
        List<ScanItem> result = new ArrayList<>();
        List<ScanItem> subFolders = queryChildren(parentId, 0, null);
        List<ScanItem> subDocuments = queryChildren(parentId, 1, null);

        if (subFolders != null) {
            for (ScanItem subFolder : subFolders) {
                result.addAll(listAllChildren(subFolder.id));
            }
        }

        result.addAll(subDocuments);

        return result;
    }

    /**
     * Loads every row of targetType whose parent_id equals parentId. The orderBy text is used as
     * the ORDER BY clause; when it is null or empty, the sort order saved in Preferences is used
     * instead. Returns an empty list when nothing matches.
     */
    public List<ScanItem> queryChildren(long parentId, int targetType, String orderBy) {
        List<ScanItem> result = null;
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = settings.getSortBy();
        }
        List<ScanItem> items = new ArrayList<>();
        String tableName = typeTable(targetType);
        if (!TextUtils.isEmpty(tableName)) {
            String selection = "parent_id=" + parentId;
            if (targetType == 0) {
                // Keeps the root folder out of any folder listing.
                selection += " AND id<>0";
            }

            Cursor cursor = database.query(tableName, null, selection, null, null, null, orderBy);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ScanItem item = new ScanItem(targetType);
                    item.id = cursor.getLong(cursor.getColumnIndex("id"));
                    item.parentId = cursor.getLong(cursor.getColumnIndex("parent_id"));
                    item.dateCreated = cursor.getLong(cursor.getColumnIndex("date_created"));
                    item.dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                    item.name = cursor.getString(cursor.getColumnIndex("name"));
                    item.childCount = cursor.getInt(cursor.getColumnIndex("child_count"));
                    item.imageUri = cursor.getString(cursor.getColumnIndex("image_uri"));
                    item.itemPosition = cursor.getInt(cursor.getColumnIndex("item_position"));
                    items.add(item);
                }
                cursor.close();
            }
            result = items;
        }
        return result;
    }

    /**
     * Inserts targetItem as a new row under targetParentId with a fresh creation time. It then
     * copies the original's folders and documents, or its pages in position order, under the new
     * row. The children are found through targetItem.id, which insertItem leaves pointing at the
     * original. The first failed insert returns false and leaves the rows already copied in place.
     */
    public boolean copyItem(long targetParentId, ScanItem targetItem) {
        targetItem.dateCreated = System.currentTimeMillis();
        targetItem.parentId = targetParentId;
        // The returned row id becomes the parent of every copied child below.
        long parentId = insertItem(targetItem);
        if (parentId >= 0) {
            List<ScanItem> subItems = new ArrayList<>();
            if (targetItem.getType() == 0) {
                List<ScanItem> subFolders = queryChildren(targetItem.id, 0, null);
                List<ScanItem> subDocuments = queryChildren(targetItem.id, 1, null);

                if (subFolders != null) {
                    subItems.addAll(subFolders);
                }

                if (subDocuments != null) {
                    subItems.addAll(subDocuments);
                }
            } else if (targetItem.getType() == 1) {
                // Reading pages in item_position order keeps their order, because insertItem
                // renumbers positions from the new document's count.
                List<ScanItem> subPages = queryChildren(targetItem.id, 2, "item_position");
                if (subPages != null) {
                    subItems.addAll(subPages);
                }
            }

            for (ScanItem subItem : subItems) {
                boolean copyResult = copyItem(parentId, subItem);
                if (!copyResult) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Merges the pages of two or more documents. With createNewFile, it inserts a new document
     * named name under targetParentId and inserts each page again under it, leaving the source
     * documents intact. Without it, the first document becomes the target: every page of the
     * others is moved to it, and each emptied source is deleted without deleting any page files.
     * Returns false for fewer than two items, for any non-document, or at the first failing step.
     */
    public boolean combineItems(long targetParentId, List<ScanItem> selectedItems, boolean createNewFile, String name) {
        if (selectedItems == null || selectedItems.size() < 2) {
            return false;
        }

        // only documents can be combined
        for (ScanItem selectedItem : selectedItems) {
            if (selectedItem.getType() != 1) {
                return false;
            }
        }

        ScanItem targetItem;

        if (!createNewFile) {
            // Removing the target from the caller's list means the loop below only moves the other
            // documents' pages.
            targetItem = selectedItems.remove(0);
            targetItem.name = name;
            targetItem.dateModified = System.currentTimeMillis();
        } else {
            targetItem = new ScanItem(1);
            targetItem.parentId = targetParentId;
            targetItem.dateCreated = System.currentTimeMillis();
            targetItem.dateModified = targetItem.dateCreated;
            targetItem.name = name;
            targetItem.childCount = 0;
            // insertItem later replaces this cover with the first inserted page's image, because
            // the new document starts with no children.
            targetItem.imageUri = selectedItems.get(0).imageUri;

            // If this insert fails, the id is -1, and each page insert below then finds no parent
            // and returns false.
            targetItem.id = insertItem(targetItem);
        }

        for (ScanItem selectedItem : selectedItems) {
            List<ScanItem> subPages = queryChildren(selectedItem.id, 2, "item_position");
            for (ScanItem subPage : subPages) {
                subPage.parentId = targetItem.id;
                subPage.dateCreated = System.currentTimeMillis();
                subPage.dateModified = subPage.dateCreated;

                if (createNewFile) {
                    long result = insertItem(subPage);
                    if (result < 0) {
                        return false;
                    }
                } else {
                    // Positions continue from the target's count. For example, a target with 3
                    // pages gives moved pages positions 4, 5 and so on. The count is written once,
                    // after the loop.
                    targetItem.childCount++;
                    subPage.itemPosition = targetItem.childCount;
                    boolean result = updateItem(subPage);
                    if (!result) {
                        return false;
                    }
                }
            }
            if (!createNewFile) {
                // Its pages now point at the target, so the recursive page delete finds none; only
                // the document row goes, and then its folder is updated.
                boolean result = deleteItem(selectedItem, false);
                if (!result) {
                    return false;
                }
            }
        }
        if (!createNewFile) {
            // This single update writes the target's accumulated child_count, its new name and its
            // modification time.
            return updateItem(targetItem);
        }
        return true;
    }

    /**
     * Deletes children first, depth-first, then the row itself; a child that fails stops the delete
     * with false. The image file is removed only for a page and only when deleteFile is true.
     * Afterwards the parent's count drops by one; for a page, the document cover becomes the first
     * remaining page by position, or none when no page remains.
     */
    public boolean deleteItem(ScanItem item, boolean deleteFile) {
        if (item.getType() == 0) {
            List<ScanItem> subFolders = queryChildren(item.id, 0, null);
            for (ScanItem subFolder : subFolders) {
                if (!deleteItem(subFolder, deleteFile)) {
                    return false;
                }
            }
            List<ScanItem> subDocuments = queryChildren(item.id, 1, null);
            for (ScanItem subDocument : subDocuments) {
                if (!deleteItem(subDocument, deleteFile)) {
                    return false;
                }
            }
        } else if (item.getType() == 1) {
            List<ScanItem> subPages = queryChildren(item.id, 2, null);
            for (ScanItem subPage : subPages) {
                if (!deleteItem(subPage, deleteFile)) {
                    return false;
                }
            }
        }

        // The row is deleted when no file is to be removed, when the item is not a page, or when
        // the page image was removed. A failed image removal keeps the row.
        if (!deleteFile || !(item.getType() == 2) || ImageUtils.deletePath(item.imageUri)) {
            String tableName = typeTable(item.getType());
            String selection = "id=" + item.id;
            int affectedRows = database.delete(tableName, selection, null);
            if (affectedRows > 0) {
                // A page's parent is looked up in the document table and anything else in the
                // folder table. The cover is chosen after the row is gone, so the deleted page can
                // never become the cover.
                ScanItem parentItem = getItem(item.getType() == 2 ? 1 : 0, item.parentId);
                if (parentItem != null) {
                    if (parentItem.getType() == 1) {
                        List<ScanItem> pages = listPages(parentItem);
                        if (pages != null && !pages.isEmpty()) {
                            parentItem.imageUri = pages.get(0).imageUri;
                        } else {
                            parentItem.imageUri = null;
                        }
                    }
                    parentItem.childCount = parentItem.childCount - 1;
                    parentItem.dateModified = System.currentTimeMillis();
                    return updateItem(parentItem);
                } else {
                    // A parent row that cannot be found still counts as success.
                    return true;
                }
            } else {
                DebugLog.debug("fail to delete item");
                return false;
            }
        } else {
            DebugLog.debug("remove image fail");
            return false;
        }
    }

    /**
     * Deletes in list order and stops at the first failure, keeping earlier deletions and leaving
     * later items untouched.
     */
    public boolean deleteItems(List<ScanItem> items, boolean deleteFile) {
        for (ScanItem item : items) {
            boolean result = deleteItem(item, deleteFile);
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends the smallest free counter in parentheses. For example, with "Scan" and "Scan(1)"
     * taken under the parent, it tries Scan, then Scan(1), and returns Scan(2). Each try queries
     * the siblings again and compares names exactly.
     */
    public String uniqueName(long parentId, int type, String name) {
        int i = 0;
        String result = name;
        while (nameExists(parentId, type, result)) {
            result = name + "(" + (++i) + ")";
        }
        return result;
    }

    /**
     * Makes sure the folder row with id 0 exists, working on a new thread. The root gets only an
     * id and a name, so its parent_id, child_count and dates are stored as null.
     */
    public void createRootFolder() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = database.query("folder", null, "id=0", null, null, null, null);
                if (cursor == null || cursor.getCount() < 1) {
                    DebugLog.debug("create root folder");
                    ContentValues values = new ContentValues();
                    values.put("id", 0);
                    values.put("name", "ROOT");
                    database.insert("folder", null, values);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }).start();
    }

    /**
     * Reads one row by id from the table for the given type and returns null when no row matches.
     */
    public ScanItem getItem(int type, long id) {
        ScanItem item = null;

        String tableName = typeTable(type);
        String selection = "id=" + id;
        Cursor cursor = database.query(tableName, null, selection, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = new ScanItem(type);
                item.id = cursor.getLong(cursor.getColumnIndex("id"));
                item.parentId = cursor.getLong(cursor.getColumnIndex("parent_id"));
                item.dateCreated = cursor.getLong(cursor.getColumnIndex("date_created"));
                item.dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                item.name = cursor.getString(cursor.getColumnIndex("name"));
                item.childCount = cursor.getInt(cursor.getColumnIndex("child_count"));
                item.imageUri = cursor.getString(cursor.getColumnIndex("image_uri"));
                item.itemPosition = cursor.getInt(cursor.getColumnIndex("item_position"));
            }
            cursor.close();
        }
        return item;
    }

    /**
     * Writes every column from the item's fields into the row with that id, so callers must start
     * from a fully loaded item. Returns true only when at least one row changed.
     */
    public boolean updateItem(ScanItem item) {
        ContentValues values = new ContentValues();
        values.put("parent_id", item.parentId);
        values.put("date_created", item.dateCreated);
        values.put("date_modified", item.dateModified);
        if ((item.getType() == 0) || (1 == item.getType())) {
            values.put("name", item.name);
        }
        values.put("child_count", item.childCount);
        values.put("image_uri", item.imageUri);
        values.put("item_position", item.itemPosition);

        String tableName = typeTable(item.getType());
        String selection = "id=" + item.id;
        int affectedRows = database.update(tableName, values, selection, null);
        return affectedRows > 0;
    }

    /**
     * Collects every page below the item. A document gives its pages in position order, and a
     * folder recurses depth-first through its folders and then its documents. A null item or a
     * page gives an empty list.
     */
    public List<ScanItem> listPages(ScanItem item) {
        List<ScanItem> items = new ArrayList<>();

        if (item != null && item.getType() != 2) {
            if (item.getType() == 0) {
                List<ScanItem> folders = queryChildren(item.id, 0, null);
                List<ScanItem> documents = queryChildren(item.id, 1, null);
                List<ScanItem> subItems = new ArrayList<>();
                if (folders != null) {
                    subItems.addAll(folders);
                }
                if (documents != null) {
                    subItems.addAll(documents);
                }
                for (ScanItem subItem : subItems) {
                    items.addAll(listPages(subItem));
                }
            } else if (item.getType() == 1) {
                List<ScanItem> subItems = queryChildren(item.id, 2, "item_position");
                if (subItems != null) {
                    items.addAll(subItems);
                }
            }
            return items;
        } else {
            return items;
        }
    }

    /**
     * Checks the same-type children of parentId for an exact name match; a child with a null name
     * never matches.
     */
    public boolean nameExists(long parentId, int type, String name) {
        List<ScanItem> items = queryChildren(parentId, type, null);
        for (ScanItem item : items) {
            if (item.name != null && item.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
