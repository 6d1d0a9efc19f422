// Stand-in of the platform's string utilities (util package).
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
