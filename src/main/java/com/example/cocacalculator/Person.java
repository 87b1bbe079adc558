/*
 * Holds one person's name, list of pound amounts, paid flag and the pound text being typed for
 * them. It is Serializable so it can be stored or passed whole. New ids come from the current time
 * plus a static counter, which the full constructor pushes above any id it loads. Display names
 * fall back to a numbered or generic label when the name is blank.
 */
package com.example.cocacalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Person implements Serializable {
    private long id;
    private String name;
    private List<Integer> libras;
    private int currentLibraInput = 0;
    private String tempLibraInput = "";  // String para preservar vacío
    private boolean isPaid = false;
    /**
     * Shared by every instance, and as a static field it is not part of any serialized Person.
     */
    private static transient long idCounter = 0;

    public Person() {
        // For example, two people created in the same millisecond with the counter at 0 and then 1
        // get ids one apart.
        this.id = System.currentTimeMillis() + idCounter++;
        this.name = "";
        this.libras = new ArrayList<>();
        this.tempLibraInput = "";  // Inicializar vacío
        this.isPaid = false;
    }

    public Person(long id, String name) {
        this.id = id;
        this.name = name;
        this.libras = new ArrayList<>();
        this.tempLibraInput = "";  // Inicializar vacío
        this.isPaid = false;
    }

    public Person(long id, String name, List<Integer> libras, boolean isPaid) {
        this.id      = id;
        this.name    = name != null ? name : "";
        this.libras  = new ArrayList<>();
        if (libras != null) this.libras.addAll(libras);
        this.currentLibraInput = 0;
        this.tempLibraInput    = "";
        this.isPaid            = isPaid;
        // Mantiene el contador de IDs por encima de los IDs cargados
        if (id >= idCounter) idCounter = id + 1;
    }

    // Constructor de copia
    public Person(Person other) {
        // Copies libras into a new list and resets both typed-input fields, keeping the id and
        // paid state.
        this.id = other.id;
        this.name = other.name != null ? other.name : "";
        this.libras = new ArrayList<>();
        if (other.libras != null) {
            this.libras.addAll(other.libras);
        }
        this.currentLibraInput = 0;
        this.tempLibraInput = "";  // Inicializar vacío
        this.isPaid = other.isPaid;
    }

    // Getters y setters
    public int getCurrentLibraInput() {
        return currentLibraInput;
    }

    public void setCurrentLibraInput(int value) {
        this.currentLibraInput = value;
    }

    public String getTempLibraInput() {
        // Never returns null; a null field reads as empty.
        return tempLibraInput != null ? tempLibraInput : "";
    }

    public void setTempLibraInput(String value) {
        this.tempLibraInput = value != null ? value : "";
    }

    public boolean isPaid() {
        return isPaid;
    }

    public void setPaid(boolean paid) {
        isPaid = paid;
    }

    public long getId() { return id; }
    public String getName() { return name; }
    /**
     * Returns the internal list, so changes made by a caller alter this person.
     */
    public List<Integer> getLibras() { return libras; }

    public int getTotalLibras() {
        int total = 0;
        // A plain int sum with no check on the amounts.
        for (int libra : libras) {
            total += libra;
        }
        return total;
    }

    public void setId(long id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    /**
     * Stores the given list itself, not a copy.
     */
    public void setLibras(List<Integer> libras) { this.libras = libras; }

    public void addLibra(int libra) {
        this.libras.add(libra);
    }

    /**
     * Out-of-range indexes are ignored.
     */
    public void removeLibra(int index) {
        if (index >= 0 && index < libras.size()) {
            libras.remove(index);
        }
    }

    public void clearLibras() {
        libras.clear();
    }

    /**
     * position is zero-based, so an unnamed person at 0 is "Cosechador 1". A named person is
     * returned untrimmed, unlike in getDisplayName().
     */
    public String getDisplayName(int position) {
        if (name == null || name.trim().isEmpty()) {
            return "Cosechador " + (position + 1);
        }
        return name;
    }

    public String getDisplayName() {
        if (name == null || name.trim().isEmpty()) {
            return "Persona";
        }
        return name.trim();
    }

    public String getLibrasAsString() {
        // For example, amounts 3 and 5 give "[3, 5]".
        if (libras.isEmpty()) return "[]";
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < libras.size(); i++) {
            sb.append(libras.get(i));
            if (i < libras.size() - 1) sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }

    public boolean hasData() {
        // True when the name has non-blank text or at least one amount exists; typed but unadded
        // input does not count.
        return (name != null && !name.trim().isEmpty()) || !libras.isEmpty();
    }

    @Override
    public String toString() {
        return "Person{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", libras=" + libras +
                ", totalLibras=" + getTotalLibras() +
                ", isPaid=" + isPaid +
                ", tempLibraInput='" + tempLibraInput + '\'' +
                '}';
    }
}
