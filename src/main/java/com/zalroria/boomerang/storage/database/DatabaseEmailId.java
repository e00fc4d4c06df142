package com.zalroria.boomerang.storage.database;

/**
 * An email id as it is stored in the email and to_location tables: a type-prefixed primary id
 * (such as "gmailId:abc") and an optional secondary id (such as a uid). EmailDatabase.UNKNOWN_UID
 * or null in the secondary id means there is none. Two ids are equal when their primary ids are,
 * as rows are looked up by primary id alone.
 */
public class DatabaseEmailId {
    public final String primaryId;
    public final String secondaryId;

    public DatabaseEmailId(String primaryId, String secondaryId) {
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }

    public boolean hasSecondaryId() {
        return secondaryId != null && !secondaryId.isEmpty()
                && !EmailDatabase.UNKNOWN_UID.equals(secondaryId);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DatabaseEmailId)) return false;
        DatabaseEmailId other = (DatabaseEmailId) o;
        return primaryId == null ? other.primaryId == null : primaryId.equals(other.primaryId);
    }

    @Override
    public int hashCode() {
        return primaryId == null ? 0 : primaryId.hashCode();
    }

    @Override
    public String toString() {
        return primaryId + "/" + secondaryId;
    }
}
