package com.elsaria.mashup.Nunavut_Culture;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodeGenerator {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
