/**
 * Doubly linked list of ListNode with head, tail and size counters, plus a cursor that
 * insertSorted and removeCurrent both move. insertSorted keeps items in ascending depth and puts a
 * new item before the first node whose depth is greater or equal. removeCurrent unlinks the
 * cursor's node and moves the cursor to a neighbour.
 */
public final class NodeList
{
    public ListNode head;
    public ListNode tail;
    public ListNode cursor;
    public int size;

    public final void prepend(ListNode node) {
        if (this.head != null) {
            node.next = this.head;
            this.head.prev = node;
        } else {
            this.tail = node;
            node.next = null;
        }
        ++this.size;
        this.head = node;
        node.prev = null;
    }

    public final void append(ListNode node) {
        if (this.tail != null) {
            this.tail.next = node;
            node.prev = this.tail;
        } else {
            this.head = node;
            node.prev = null;
        }
        ++this.size;
        this.tail = node;
        node.next = null;
    }

    public NodeList() {
        this.head = null;
        this.tail = null;
        this.cursor = null;
        this.size = 0;
    }

    /**
     * Equal depths put the new item first: inserting 3 into 1,3,3 gives 1,new 3,3,3. Afterward the
     * cursor points at the node following the new one, or is null after an append, so a caller
     * walking with the cursor loses its position.
     */
    public final void insertSorted(GameObject obj) {
        this.cursor = this.head;
        while (this.cursor != null && obj.depth > this.cursor.item.depth) {
            this.cursor = this.cursor.next;
        }
        if (this.cursor == null) {
            this.append(new ListNode(obj));
            return;
        }
        if (this.cursor == this.head) {
            this.prepend(new ListNode(obj));
            return;
        }
        ListNode node = new ListNode(obj);
        node.prev = this.cursor.prev;
        node.next = this.cursor;
        // prev is non-null here because the cursor is not the head.
        node.prev.next = node;
        this.cursor.prev = node;
        ++this.size;
    }

    /**
     * Does nothing when the cursor is null. Otherwise the cursor moves to the next node, or to the
     * previous one at the tail, so a loop walking with the cursor should not advance again after a
     * removal.
     */
    public final void removeCurrent() {
        ListNode current = this.cursor;
        if (this.cursor != null) {
            if (this.head == this.cursor) {
                this.head = this.cursor.next;
            }
            if (this.tail == this.cursor) {
                this.tail = this.cursor.prev;
            }
            --this.size;
            if (this.cursor.next != null) {
                this.cursor = this.cursor.next;
            } else if (this.cursor.prev != null) {
                this.cursor = this.cursor.prev;
            } else {
                this.cursor = null;
            }
            current.unlink();
        }
    }
}
