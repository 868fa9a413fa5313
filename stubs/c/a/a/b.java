// Stand-in for a dialog library's button kind (shortened name c.a.a.b, as SplashActivity calls it).
package c.a.a;

public enum b {
    POSITIVE
}
