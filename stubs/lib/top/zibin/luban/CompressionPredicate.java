// Stand-in for Luban's CompressionPredicate (not served here): false means "pass the file through uncompressed".
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
