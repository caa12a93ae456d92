/*
 * Interface with two accessors, each returning a two-dimensional byte array.
 */
package demo.com.chess.smart.task;

public interface IEsptouchGenerator {

    public byte[][] getGCBytes2();

    public byte[][] getDCBytes2();

}
