/*
 * Supplies global service log tags by handing each key and value pair to a consumer.
 */
package com.palantir.sls.logging.log4j;

import java.util.function.BiConsumer;

@FunctionalInterface
public interface ServiceLogTagProducer {
    void forEachTag(BiConsumer<String, String> consumer);
}
