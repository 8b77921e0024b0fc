package cn.jiguang.pagestat;

/**
 * One page and how many seconds it stayed open.
 */
final class PageRecord {
    final String name;
    final long duration;

    PageRecord(String name, long duration) {
        this.name = name;
        this.duration = duration;
    }
}
