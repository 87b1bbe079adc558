/*
 * Holds one person's result row: pound total, cost, the person's position in the original list and
 * a paid flag. The full constructor copies the paid flag from the person, treating a null person
 * as unpaid, while setPaid changes only this object and not the person. The no-arg constructor
 * leaves person null, so setPerson must run before getPersonDisplayName or getLibrasAsString,
 * which dereference it.
 */
package com.example.cocacalculator;

public class CalculationResult {
   private Person person;
   private int totalLibras;
   private double cost;
   private int originalIndex;
   private boolean isPaid;

   public CalculationResult() {
      this.isPaid = false;
   }

   public CalculationResult(Person person, int totalLibras, double cost, int originalIndex) {
      this.person = person;
      this.totalLibras = totalLibras;
      this.cost = cost;
      this.originalIndex = originalIndex;
      this.isPaid = person != null && person.isPaid();
   }

   public Person getPerson() {
      return this.person;
   }

   public int getTotalLibras() {
      return this.totalLibras;
   }

   public double getCost() {
      return this.cost;
   }

   public int getOriginalIndex() {
      return this.originalIndex;
   }

   public boolean isPaid() {
      return this.isPaid;
   }

   public void setPaid(boolean paid) {
      this.isPaid = paid;
   }

   public void setPerson(Person person) {
      this.person = person;
   }

   public void setTotalLibras(int totalLibras) {
      this.totalLibras = totalLibras;
   }

   public void setCost(double cost) {
      this.cost = cost;
   }

   public void setOriginalIndex(int originalIndex) {
      this.originalIndex = originalIndex;
   }

   public String getPersonDisplayName() {
      return this.person.getDisplayName(this.originalIndex);
   }

   public String getLibrasAsString() {
      return this.person.getLibrasAsString();
   }

   public String toString() {
      return "CalculationResult{person=" + this.person + ", totalLibras=" + this.totalLibras + ", cost=" + this.cost + ", originalIndex=" + this.originalIndex + "}";
   }
}
