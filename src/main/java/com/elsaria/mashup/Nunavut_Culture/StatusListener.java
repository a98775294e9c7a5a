package com.elsaria.mashup.Nunavut_Culture;

public interface StatusListener {
    void onStatusChanged(String id, CacheItem.Status newStatus);
}
