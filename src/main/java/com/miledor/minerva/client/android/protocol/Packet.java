/*
 * Base of all packets: requires describe and shares one static Jackson ObjectMapper.
 */
package com.miledor.minerva.client.android.protocol;

import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class Packet {
    public abstract String describe();

    protected static ObjectMapper mapper = new ObjectMapper();
}
