/*
 * Holds optional physical settings for an index and renders them as the SQL clause appended after
 * its column list. Each setting is boxed or an enum so that null means left out; getSQL writes the
 * present ones as PCTFREE, INITRANS, MAXTRANS, a STORAGE group built by getStorageSQL from the
 * extent sizes and the three cache enums, then TABLESPACE, each followed by a space. With nothing
 * set the result is empty.
 */
package com.philips.decepticons.internal.database.model;

public class IndexStorage {
    /**
     * Boxed so that unset differs from 0; the other numeric settings follow the same rule.
     */
    private Integer pctFree;
    private Integer iniTrans;
    private Integer maxTrans;
    private Integer initial;
    private Integer next;
    private Integer minExtents;
    private Integer maxExtents;
    private Integer pctIncrease;
    private BufferPool bufferPool;
    private FlashCache flashCache;
    private CellFlashCache cellFlashCache;
    private String tableSpace;

    public Integer getPctFree() {
        return pctFree;
    }

    public void setPctFree(Integer pctFree) {
        this.pctFree = pctFree;
    }

    public Integer getIniTrans() {
        return iniTrans;
    }

    public void setIniTrans(Integer iniTrans) {
        this.iniTrans = iniTrans;
    }

    public Integer getMaxTrans() {
        return maxTrans;
    }

    public void setMaxTrans(Integer maxTrans) {
        this.maxTrans = maxTrans;
    }

    public Integer getInitial() {
        return initial;
    }

    public void setInitial(Integer initial) {
        this.initial = initial;
    }

    public Integer getNext() {
        return next;
    }

    public void setNext(Integer next) {
        this.next = next;
    }

    public Integer getMinExtents() {
        return minExtents;
    }

    public void setMinExtents(Integer minExtents) {
        this.minExtents = minExtents;
    }

    public Integer getMaxExtents() {
        return maxExtents;
    }

    public void setMaxExtents(Integer maxExtents) {
        this.maxExtents = maxExtents;
    }

    public Integer getPctIncrease() {
        return pctIncrease;
    }

    public void setPctIncrease(Integer pctIncrease) {
        this.pctIncrease = pctIncrease;
    }

    public BufferPool getBufferPool() {
        return bufferPool;
    }

    public void setBufferPool(BufferPool bufferPool) {
        this.bufferPool = bufferPool;
    }

    public FlashCache getFlashCache() {
        return flashCache;
    }

    public void setFlashCache(FlashCache flashCache) {
        this.flashCache = flashCache;
    }

    public CellFlashCache getCellFlashCache() {
        return cellFlashCache;
    }

    public void setCellFlashCache(CellFlashCache cellFlashCache) {
        this.cellFlashCache = cellFlashCache;
    }

    public String getTableSpace() {
        return tableSpace;
    }

    public void setTableSpace(String tableSpace) {
        this.tableSpace = tableSpace;
    }

    /**
     * Example: pctFree 10, initial 65536, bufferPool DEFAULT and tableSpace USERS give PCTFREE 10
     * STORAGE (INITIAL 65536 BUFFER_POOL DEFAULT ) TABLESPACE USERS with a trailing space. A value
     * of 0 is still written, since only null is skipped.
     */
    public String getSQL() {
        final StringBuilder builder = new StringBuilder();

        if (pctFree != null) {
            builder.append("PCTFREE ").append(pctFree).append(' ');
        }

        if (iniTrans != null) {
            builder.append("INITRANS ").append(iniTrans).append(' ');
        }

        if (maxTrans != null) {
            builder.append("MAXTRANS ").append(maxTrans).append(' ');
        }

        builder.append(getStorageSQL());

        if (tableSpace != null) {
            builder.append("TABLESPACE ").append(tableSpace).append(' ');
        }

        return builder.toString();
    }

    /**
     * Each part ends with a space, so the group closes with a space before the bracket; with no
     * part set it returns an empty string instead of an empty STORAGE () group.
     */
    private String getStorageSQL() {
        final StringBuilder sql = new StringBuilder();
        if (initial != null) {
            sql.append("INITIAL ").append(initial).append(' ');
        }
        if (next != null) {
            sql.append("NEXT ").append(next).append(' ');
        }
        if (minExtents != null) {
            sql.append("MINEXTENTS ").append(minExtents).append(' ');
        }
        if (maxExtents != null) {
            sql.append("MAXEXTENTS ").append(maxExtents).append(' ');
        }
        if (pctIncrease != null) {
            sql.append("PCTINCREASE ").append(pctIncrease).append(' ');
        }
        sql.append(getEnumClause(bufferPool, "BUFFER_POOL"))
                .append(getEnumClause(flashCache, "FLASH_CACHE"))
                .append(getEnumClause(cellFlashCache, "CELL_FLASH_CACHE"));

        if (sql.length() > 0) {
            return "STORAGE (" + sql.toString() + ") ";
        }
        return "";
    }

    /**
     * Writes the clause name, a space, the constant's toString and a space, or nothing for null;
     * for these enums toString is the constant name, as in FLASH_CACHE KEEP.
     */
    private <E extends Enum<E>> String getEnumClause(final E value,
                                                     final String clause) {
        if (value == null) {
            return "";
        }
        return clause + " " + value + ' ';
    }
}
