/*
 * Holds the per-level list whose length sets GameController's level count.
 */
package unnamed;

public final class IndexTable extends Resources {

    public static final int[] indices = {35, 47, 52, 39, 27, 40, 45, 48, 32, 33, 4, 5, 10, 12, 23, 38, 46, 14};


}
