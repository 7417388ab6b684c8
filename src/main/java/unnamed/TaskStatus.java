/*
 * Pairs a task id with its status value for JSON.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskStatus {

    @JsonProperty("stat")
    public int stat;

    @JsonProperty("task_id")
    public int taskId;


    /**
     * Note the argument order: the first argument becomes task_id and the second becomes stat.
     */
    public static TaskStatus create(int id, int st) {
        TaskStatus request = new TaskStatus();
        request.stat = st;
        request.taskId = id;
        return request;
    }

}
