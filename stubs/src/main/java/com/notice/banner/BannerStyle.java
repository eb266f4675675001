// Stand-in for the notice banner library (not served by any registry): the banner's look.
package com.notice.banner;

public enum BannerStyle {
    SUCCESS,
    ERROR
}
