/*
 * Serializable model with one mutable name, edited by PersonForm; the no-arg constructor leaves
 * the name null.
 */
package example;

import java.io.Serializable;

public class Person implements Serializable {

    private String name;

    public Person() {
    }

    public Person(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
