/*
 * Carries one checker report through queue, store and dispatcher, with an id made at construction
 * and a reply and persisted flag that later stages set from other threads.
 */
package com.misarel.everisk.checkers;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One report of a checker. Messages sort by messageId, and a new id sorts after every older one:
 * it is the time in microseconds, kept rising within the process, written with a fixed width.
 */
public class CheckerMsg implements Comparable<CheckerMsg> {

    /**
     * The last id handed out in this process, shared by every constructor.
     */
    private static final AtomicLong lastId = new AtomicLong();

    public String checkerName;
    public String messageId;
    /**
     * The name of the receiver the message goes to (keepalive, download); any other goes to upload.
     */
    public String type;
    public String category;
    public String content;
    public String detail;
    /**
     * True by default; heartbeats turn it off.
     */
    public boolean needPersist = true;
    /**
     * Volatile so that a write on one thread is seen by reads on another.
     */
    private volatile String response;
    private volatile boolean persisted;

    public CheckerMsg(String checkerName, String type, String category, String content, String detail) {
        // If lastId is 5000000 and now is 5000000 too, the id is 5000001; if the clock then steps
        // back, the next id is still 5000002. Padding to 20 digits makes string order equal
        // numeric order, so compareTo can compare text.
        long now = System.currentTimeMillis() * 1000;
        this.messageId = String.format("%020d", lastId.updateAndGet(last -> Math.max(last + 1, now)));
        this.checkerName = checkerName;
        this.type = type;
        this.category = category;
        this.content = content;
        this.detail = detail;
    }

    /**
     * The body of the server's reply, set once the message was sent.
     */
    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    @Override
    public int compareTo(CheckerMsg other) {
        return messageId.compareTo(other.messageId);
    }

    @Override
    public String toString() {
        return "CheckerMsg{id=" + messageId + ", checker=" + checkerName + ", type=" + type
                + ", category=" + category + ", content=" + content + ", detail=" + detail + "}";
    }
}
