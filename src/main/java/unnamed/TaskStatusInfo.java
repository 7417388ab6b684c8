/*
 * JSON model of one task's status. The stat key maps to status, and task_id, progress and rewards
 * are integers. The nested task object carries goal, description and task_type. Unknown keys are
 * ignored on reading, and null fields are left out on writing.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaskStatusInfo {

    @JsonProperty("stat")
    public int status;

    @JsonProperty("task_id")
    public int taskId;

    @JsonProperty("progress")
    public int progress;

    @JsonProperty("rewards")
    public int rewards;

    @JsonProperty("task")
    public Task task = new Task();

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public class Task {
        @JsonProperty("goal")
        public int goal;

        @JsonProperty("description")
        public String description;

        @JsonProperty("task_type")
        public String taskType;
    }


}
