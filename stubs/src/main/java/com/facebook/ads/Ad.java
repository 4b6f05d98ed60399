// Stand-in for the Audience Network ad service (com.facebook.ads), which no registry here serves:
// only what DAdsView calls.
package com.facebook.ads;

public interface Ad {
}
