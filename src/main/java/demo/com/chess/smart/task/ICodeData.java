/*
 * Interface with two accessors: one returns a char array, one a byte array.
 */
package demo.com.chess.smart.task;

public interface ICodeData {

    public char[] getU8s();

    public byte[] getBytes();

}
