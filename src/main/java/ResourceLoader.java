/**
 * Reads the SMS billing tables of the distribution channel, in GameUtils' formats: the data as
 * readIntMatrix, the strings as readStringTable. A missing file gives null.
 */
public class ResourceLoader {

    public static int[][] loadData(String resourcePath) {
        return GameUtils.readIntMatrix(resourcePath);
    }

    public static String[][] loadStrings(String resourcePath) {
        return GameUtils.readStringTable(resourcePath);
    }
}
