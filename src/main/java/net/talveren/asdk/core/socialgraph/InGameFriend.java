/*
 * Holds one in-game friend entry as three string ids, filled by Gson from the friend list
 * response.
 */
package net.talveren.asdk.core.socialgraph;

public class InGameFriend {
    private String relation_id;
    private String graph_id;
    private String user_id;
    
    public String getGraphId() {
        return graph_id;
    }
    
    public String getRelationId() {
        return relation_id;
    }
    
    public String getUserId() {
        return user_id;
    }
}
