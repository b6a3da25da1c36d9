/**
 * Subclass of b that overrides p to print " y"; main builds objects only according to two static
 * longs.
 */
public class y extends b {

    static long x=0, y=10;
    b helper;
    b dd[][];

    public void r () {
        int a[][] = new int[10][7];
        dd = new b [11][1];
        a[0][0] = 1963;
        a[1] = new int [2];
        System.out.println(a + " " + a[1] + " " + a[0][0]);
    }


    public static void main(String s[])
    {
        // With x at 0 and y at 10 this is false, so main prints only through a plain b.
        if (x > y)
        {
                new y();
        }
        (new b()).p();
    }

    void p()
    {
        System.out.println(getClass() + " y");
    }
}
