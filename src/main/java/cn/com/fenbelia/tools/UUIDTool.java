/*
 * Random UUID as 32 lowercase hex characters, hyphens removed.
 */
package cn.com.fenbelia.tools;

import java.util.UUID;

public class UUIDTool {
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
