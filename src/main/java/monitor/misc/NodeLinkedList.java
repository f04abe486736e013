package monitor.misc;

/**
 * A doubly linked list that exposes its nodes, so callers can keep a node and insert, remove or walk
 * from it without searching. getNodeAt counts from the head with an index offset, the same convention
 * as OffsetArrayList: getNodeAt(i) is the node at position i + indexOffset.
 */
public class NodeLinkedList<T> {

    public static class Node<T> {
        public T value;
        private Node<T> prev;
        private Node<T> next;

        private Node(T value) {
            this.value = value;
        }

        public Node<T> getNext() {
            return next;
        }

        public Node<T> getPrev() {
            return prev;
        }
    }

    private Node<T> head;
    private Node<T> tail;
    private int size;
    private int indexOffset;

    public NodeLinkedList() {
    }

    /**
     * Adopts an already detached chain first..last (inclusive) without copying it.
     */
    public NodeLinkedList(Node<T> first, Node<T> last) {
        head = first;
        tail = last;
        size = 1;
        for (Node<T> node = first; node != last; node = node.next) {
            size++;
        }
    }

    public Node<T> getHead() {
        return head;
    }

    public Node<T> getTail() {
        return tail;
    }

    public int size() {
        return size;
    }

    public void clear() {
        head = null;
        tail = null;
        size = 0;
    }

    public void setIndexOffset(int indexOffset) {
        this.indexOffset = indexOffset;
    }

    public Node<T> addToTail(T value) {
        if (tail == null) {
            Node<T> newNode = new Node<T>(value);
            head = newNode;
            tail = newNode;
            size = 1;
            return newNode;
        }
        return addAfter(tail, value);
    }

    /**
     * Moves all of other's nodes to the end of this list; other is left empty.
     */
    public void addToTail(NodeLinkedList<T> other) {
        if (other.head == null) {
            return;
        }
        if (tail == null) {
            head = other.head;
        } else {
            tail.next = other.head;
            other.head.prev = tail;
        }
        tail = other.tail;
        size += other.size;
        other.clear();
    }

    public Node<T> addAfter(Node<T> node, T value) {
        Node<T> newNode = new Node<T>(value);
        newNode.prev = node;
        newNode.next = node.next;
        if (node.next != null) {
            node.next.prev = newNode;
        } else {
            tail = newNode;
        }
        node.next = newNode;
        size++;
        return newNode;
    }

    /**
     * Inserts value before node; a null node appends at the tail (the position after the last node).
     */
    public Node<T> addBefore(Node<T> node, T value) {
        if (node == null) {
            return addToTail(value);
        }
        Node<T> newNode = new Node<T>(value);
        newNode.next = node;
        newNode.prev = node.prev;
        if (node.prev != null) {
            node.prev.next = newNode;
        } else {
            head = newNode;
        }
        node.prev = newNode;
        size++;
        return newNode;
    }

    /**
     * Removes node and returns the node that followed it (null at the end).
     */
    public Node<T> unlink(Node<T> node) {
        Node<T> next = node.next;
        unlink(node, node);
        return next;
    }

    /**
     * Detaches the inclusive range first..last. The links inside the range are kept, so it can be
     * adopted by a new list.
     */
    public void unlink(Node<T> first, Node<T> last) {
        int count = 1;
        for (Node<T> node = first; node != last; node = node.next) {
            count++;
        }
        if (first.prev != null) {
            first.prev.next = last.next;
        } else {
            head = last.next;
        }
        if (last.next != null) {
            last.next.prev = first.prev;
        } else {
            tail = first.prev;
        }
        first.prev = null;
        last.next = null;
        size -= count;
    }

    /**
     * Removes count nodes starting at first and returns the node after them (null at the end).
     */
    public Node<T> unlink(Node<T> first, int count) {
        Node<T> last = first;
        for (int i = 1; i < count; i++) {
            last = last.next;
        }
        Node<T> next = last.next;
        unlink(first, last);
        return next;
    }

    public Node<T> getNodeAt(int i) {
        int pos = i + indexOffset;
        if (pos < 0 || pos >= size) {
            throw new IndexOutOfBoundsException("Position " + pos + " of " + size);
        }
        Node<T> node = head;
        for (int k = 0; k < pos; k++) {
            node = node.next;
        }
        return node;
    }
}
