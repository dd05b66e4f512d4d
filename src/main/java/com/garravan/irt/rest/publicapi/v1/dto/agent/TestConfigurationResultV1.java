package com.garravan.irt.rest.publicapi.v1.dto.agent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of a configuration test run over one or more agents: one entry per tested system, each
 * with the list of checks that were run and their outcome.
 */
@Getter
@Setter
@ToString
@Schema(description = "Result of the configuration test of agents")
public class TestConfigurationResultV1 implements Serializable {

    @Schema(description = "One entry per tested system")
    private List<SystemEntry> entries = new ArrayList<>();

    /**
     * Outcome of a single check. INFORMATION marks a check that was not run and only informs.
     */
    public enum Status {
        NOT_STARTED,
        IN_PROGRESS,
        SUCCESS,
        ERROR,
        INFORMATION
    }

    /**
     * The checks run for one system; groupId is the test configuration run id shared by its tests.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SystemEntry implements Serializable {

        @Schema(description = "System id of the agent")
        private String systemId;
        @Schema(description = "Test Configuration Run Id")
        private String groupId;
        private List<Test> tests = new ArrayList<>();
    }

    /**
     * One check. Templates are created once with {@link #create(int, String)} and cloned per run.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class Test implements Serializable, Cloneable {

        private int id;
        private String title;
        private Status status = Status.NOT_STARTED;
        private String errorMsg;
        private boolean finished;
        @Schema(description = "Test Configuration Run Id")
        private String testConfigurationRunId;

        public static Test create(int id, String title) {
            Test test = new Test();
            test.setId(id);
            test.setTitle(title);
            return test;
        }

        @Override
        public Test clone() {
            Test copy = new Test();
            copy.setId(id);
            copy.setTitle(title);
            copy.setStatus(status);
            copy.setErrorMsg(errorMsg);
            copy.setFinished(finished);
            copy.setTestConfigurationRunId(testConfigurationRunId);
            return copy;
        }
    }
}
