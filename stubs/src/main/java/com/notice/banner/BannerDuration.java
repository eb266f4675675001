// Stand-in for the notice banner library (not served by any registry): how long a banner shows.
package com.notice.banner;

public enum BannerDuration {
    LONG
}
