/*
 * Hands out queued items by direct take() polling until ready() is first called, then only one at
 * a time through nextEvent(), each needing a fresh ready() credit. An item handed out stays in
 * flight until delivered() and the next ready() clear it, or until retryDelivery() puts it back at
 * the front. snapshot() and restore() carry the in-flight item and the queue over to another
 * instance.
 */
package cn.seldevex.geometry.workbench;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class DocumentLaunchQueue<T> {
    private final int limit; private final ArrayDeque<T> items = new ArrayDeque<>();
    private T inFlight; private boolean credit, delivered, eventMode;

    DocumentLaunchQueue(int limit) { this.limit = limit; }
    synchronized boolean offer(T item) {
        // The in-flight item counts toward limit.
        if (items.size() + (inFlight == null ? 0 : 1) >= limit) return false;
        return items.offerLast(item);
    }
    synchronized T take() { return eventMode ? null : items.pollFirst(); }
    synchronized void ready() {
        if (inFlight != null && !delivered) return;  // duplicate readiness must not disclose another item
        inFlight = null; delivered = false; eventMode = true; credit = true;
    }
    synchronized T nextEvent() {
        if (!credit || items.isEmpty()) return null;
        credit = false; inFlight = items.removeFirst(); return inFlight;
    }
    synchronized void delivered() { delivered = true; }
    synchronized void retryDelivery() { if (inFlight != null) items.addFirst(inFlight); inFlight = null;
        delivered = false; }
    synchronized List<T> snapshot() {
        List<T> saved = new ArrayList<>(); if (inFlight != null) saved.add(inFlight); saved.addAll(items); return saved;
    }
    synchronized boolean restore(List<T> saved) {
        int count = Math.min(saved.size(), limit - items.size() - (inFlight == null ? 0 : 1));
        // Saved items go in front, in their saved order. With limit 3 and one item queued,
        // saved[0] and saved[1] are kept, the rest are dropped, and false is returned.
        for (int i = count - 1; i >= 0; --i) items.addFirst(saved.get(i));
        return count == saved.size();
    }
}
