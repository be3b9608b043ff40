/*
 * Carries a list of UIN strings with a hasMore flag. Until they are set, uins is null and hasMore
 * is false, and the list is stored as given.
 */
package com.valritix.unp.main.service.dto;

import java.util.List;

public class ChargesWithHasMoreBean {

    private List<String> uins;

    private boolean hasMore;

    public List<String> getUins() {
        return uins;
    }

    public void setUins(List<String> uins) {
        this.uins = uins;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
