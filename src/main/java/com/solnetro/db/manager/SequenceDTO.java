package com.solnetro.db.manager;

/**
 * The block of ids reserved for one table: currentID is the next id to hand out, maxID the end of
 * the block.
 */
public class SequenceDTO {
    public long currentID;
    public long maxID;
}
