/*
 * Callback receiving one boolean availability flag on each change.
 */
package com.bravimex.smartleftpage;

public interface NetworkListener {
    void onChanged(boolean isAvailable);
}
