package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Sets data on a card that a card DAO writes.
 */
public interface IBizSetCardDataHandler {
    /**
     * Changes the card in place; the caller saves it.
     */
    void handle(DynamicObject card);
}
