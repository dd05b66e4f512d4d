package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user-defined function of a PI function library: its name, its arguments, what it returns and its Java body.
 */
@Data
@NoArgsConstructor
public class FunctionData {

    private String name;
    private String title;
    private String returnType;
    private List<Argument> arguments = new ArrayList<>();
    private String body;

    /**
     * An argument of the function.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Argument {
        private String name;
        private String type;
    }
}
