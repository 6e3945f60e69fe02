package com.milerix.manager.ws.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The server's "unchanged" answer to a request that sent X-AP-CurrentCache: {"cache_md5": "..."}
 * with the MD5 the client holds. Only a body with exactly this property parses.
 */
public class APWSCache {

    private final String cacheMd5;

    @JsonCreator
    public APWSCache(@JsonProperty(value = "cache_md5", required = true) String cacheMd5) {
        this.cacheMd5 = cacheMd5;
    }

    public String getCacheMd5() {
        return cacheMd5;
    }
}
