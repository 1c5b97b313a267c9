/*
 * Lombok-generated data holder for an index and six direction-named strings; as a default-scope
 * Spring component, one instance is shared by every injection point.
 */
package com.example.downloadvr.autoVrDo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.stereotype.Component;

@Component
@NoArgsConstructor
@Data
@ToString
@EqualsAndHashCode
public class BeikeDo {
    private int index;
    private String up;
    private String down;
    private String left;
    private String right;
    private String front;
    private String back;
}
