package jp.jalrito.vibration;

//使うJavaデータ情報の定義
public final class R
{
    public static final class string
    {
        public static int app_name = 0x7f0f0021;
        
        private string()
        {
        }
    }


    /**
     * Don't let anyone instantiate this class.
     */
    private R()
    {
    }
}
