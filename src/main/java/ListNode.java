/**
 * Doubly linked node holding one GameObject; unlink joins its neighbours to each other and clears
 * its own links, but leaves the item in place.
 */
public final class ListNode
{
    public ListNode prev;
    public ListNode next;
    public GameObject item;

    public ListNode(GameObject gameobject)
    {
        item = gameobject;
        prev = null;
        next = null;
    }

    public final void unlink()
    {
        if(next != null)
            next.prev = prev;
        if(prev != null)
            prev.next = next;
        next = null;
        prev = null;
    }
}
