/*
 * Package-private Provider that also has release to free what it supplies.
 */
package tv.dalvorio.dalvorio.utils;

import javax.inject.Provider;

interface BaseProvider<T> extends Provider<T> {

    void release();
}
