package jp.jalrito.musicplayerplugin;

//使うJavaデータ情報の定義
public final class R {
    /**
     * Don't let anyone instantiate this class.
     */
    private R() {
    }
}
