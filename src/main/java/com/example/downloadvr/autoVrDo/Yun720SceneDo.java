/*
 * Empty Spring component with no fields or methods; it only puts a bean of this type in the
 * container.
 */
package com.example.downloadvr.autoVrDo;

import org.springframework.stereotype.Component;

@Component
public class Yun720SceneDo {

}
