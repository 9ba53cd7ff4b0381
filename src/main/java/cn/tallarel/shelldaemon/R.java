package cn.tallarel.shelldaemon;

public final class R {
    private R() {}
}
