/**
 * Its p prints the runtime class followed by " b", so subclasses show their own name.
 */
class b {

    b ()
    {
    }

    void p()
    {
        System.out.println(getClass() + " b");
    }
}
