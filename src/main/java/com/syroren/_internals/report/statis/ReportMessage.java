/*
 * Holds the fields of one message report. Each setter stores its argument and returns the same
 * instance, so a report is built by chaining calls.
 */
package com.syroren._internals.report.statis;

/**
 * What is reported about one sent or received message.
 */
public class ReportMessage {
    private Long fromUid;
    private Long toUid;
    private String uuid;
    private String offline;
    private String timestamp;

    public ReportMessage setFromUid(Long fromUid) {
        this.fromUid = fromUid;
        return this;
    }

    public ReportMessage setToUid(Long toUid) {
        this.toUid = toUid;
        return this;
    }

    public ReportMessage setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public ReportMessage setOffline(String offline) {
        this.offline = offline;
        return this;
    }

    public ReportMessage setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /**
     * Every field is printed, and any field never set shows as "null"; StatisticsReporter writes
     * this text after "send: " or "recv: ".
     */
    @Override
    public String toString() {
        return "fromUid=" + fromUid + ", toUid=" + toUid + ", uuid=" + uuid + ", offline=" + offline
                + ", timestamp=" + timestamp;
    }
}
