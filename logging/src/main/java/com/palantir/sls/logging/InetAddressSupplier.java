package com.palantir.sls.logging;

import com.google.common.base.Supplier;

import java.net.InetAddress;

import javax.annotation.Nullable;

/** The local host's address, or null when it cannot be found; never throws. */
enum InetAddressSupplier implements Supplier<InetAddress> {
    INSTANCE;

    @Override
    @Nullable
    public InetAddress get() {
        try {
            return InetAddress.getLocalHost();
        } catch (Exception e) {
            return null;
        }
    }
}
