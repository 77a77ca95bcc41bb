package cn.com.fenbelia.tools;

import java.util.UUID;

public class UUIDTool {
    public static String uuid() {
        // Removing the hyphens leaves 32 hex characters.
        String uId = UUID.randomUUID().toString();
        String newUId =uId.replace("-", "");
        return newUId;
    }
}
