package graph;

/**
 * Sample input for GFCTest: a switch whose default target only the switch reaches, a try/catch
 * and a throw.
 */
class Flow {
    int f;

    void sw(int k) {
        switch (k) { case 1: f = 1; default: f = 2; }
    }

    int tc(int a) {
        int r = 0;
        try {
            if (a > 0) r = 10 / a;
            else r = f;
        } catch (ArithmeticException e) {
            r = -1;
        }
        return r;
    }

    void th(int a) {
        if (a < 0) throw new IllegalStateException();
        f = a;
    }
}
