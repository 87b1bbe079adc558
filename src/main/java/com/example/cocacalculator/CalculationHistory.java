/*
 * Holds one saved harvest calculation: a name, creation date, last-modified time kept both as a
 * Date and as milliseconds, price for twelve pounds, currency, the people and stored totals. It is
 * Serializable so a whole calculation can travel as an intent extra. Each constructor and update
 * method that receives people copies them one by one, so later edits to the caller's list or
 * Person objects do not reach the stored history, while setPeople keeps the given list itself.
 * Only the constructor taking an id and timestamps derives totals from the people; the others
 * store the totals they are given. PaymentStats summarizes how many people have paid.
 */
package com.example.cocacalculator;

import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalculationHistory implements Serializable {
   private long id;
   private String nombre;
   private Date fecha;
   private Date ultimaActualizacion;
   private long fechaModificacion;
   private double priceFor12;
   private String currency;
   private List<Person> people;
   private int totalLibras;
   private double totalCost;

   /**
    * Uses the current time in milliseconds as the id, stamps creation and modification as now, and
    * starts the currency as BOB.
    */
   public CalculationHistory() {
      this.id = System.currentTimeMillis();
      this.fecha = new Date();
      this.ultimaActualizacion = new Date();
      this.fechaModificacion = System.currentTimeMillis();
      this.people = new ArrayList<>();
      this.currency = "BOB";
   }

   public CalculationHistory(String nombre, double priceFor12, String currency, List<Person> people, int totalLibras, double totalCost) {
      // Chains to the default constructor for id and timestamps, then replaces the currency with
      // the given value.
      this();
      this.nombre = nombre;
      this.priceFor12 = priceFor12;
      this.currency = currency;
      this.people = new ArrayList<>();
      if (people != null) {
         for (Person person : people) {
            // The paid flag is set explicitly on each copy so it matches the source person.
            Person copiedPerson = new Person(person);
            copiedPerson.setPaid(person.isPaid());
            this.people.add(copiedPerson);
         }
      }

      this.totalLibras = totalLibras;
      this.totalCost = totalCost;
   }

   /**
    * Restores a stored calculation: id and both timestamps come from the caller, and totals are
    * recomputed from the people instead of being passed in. For people with 18 and 30 pounds at
    * price 60, totalLibras is 48 and totalCost is 48 / 12.0 * 60 = 240.
    */
   public CalculationHistory(long id, String nombre, double priceFor12, String currency, List<Person> people, long fechaMillis, long fechaModificacion) {
      this.id = id;
      this.nombre = nombre;
      this.priceFor12 = priceFor12;
      this.currency = currency;
      this.fecha = new Date(fechaMillis);
      this.ultimaActualizacion = new Date(fechaModificacion);
      this.fechaModificacion = fechaModificacion;
      this.people = new ArrayList<>();
      int totalLibras = 0;
      if (people != null) {
         for (Person person : people) {
            Person copiedPerson = new Person(person);
            copiedPerson.setPaid(person.isPaid());
            this.people.add(copiedPerson);
            totalLibras += person.getTotalLibras();
         }
      }

      this.totalLibras = totalLibras;
      this.totalCost = totalLibras / 12.0 * priceFor12;
   }

   /**
    * Keeps the id and creation date but marks the copy as modified now. fecha is copied into a new
    * Date so the two objects never share a mutable Date; other.fecha must not be null.
    */
   public CalculationHistory(CalculationHistory other) {
      this.id = other.id;
      this.nombre = other.nombre;
      this.fecha = new Date(other.fecha.getTime());
      this.ultimaActualizacion = new Date();
      this.fechaModificacion = System.currentTimeMillis();
      this.priceFor12 = other.priceFor12;
      this.currency = other.currency;
      this.people = new ArrayList<>();
      if (other.people != null) {
         for (Person person : other.people) {
            Person copiedPerson = new Person(person);
            copiedPerson.setPaid(person.isPaid());
            this.people.add(copiedPerson);
         }
      }

      this.totalLibras = other.totalLibras;
      this.totalCost = other.totalCost;
   }

   /**
    * Replaces the content and stamps the modification time, while the id and creation date stay.
    * The given totals are stored as they are, not checked against the people.
    */
   public void updateCalculation(String nombre, double priceFor12, String currency, List<Person> people, int totalLibras, double totalCost) {
      this.nombre = nombre;
      this.priceFor12 = priceFor12;
      this.currency = currency;
      this.people = new ArrayList<>();
      if (people != null) {
         for (Person person : people) {
            Person copiedPerson = new Person(person);
            copiedPerson.setPaid(person.isPaid());
            this.people.add(copiedPerson);
         }
      }

      this.totalLibras = totalLibras;
      this.totalCost = totalCost;
      this.ultimaActualizacion = new Date();
      this.fechaModificacion = System.currentTimeMillis();
   }

   public void updateCalculationWithPaymentStates(String nombre, double priceFor12, String currency, List<Person> people, int totalLibras, double totalCost) {
      this.updateCalculation(nombre, priceFor12, currency, people, totalLibras, totalCost);
   }

   /**
    * Builds the copied list first and only then assigns fields. Unlike updateCalculation, a null
    * or blank name keeps the current one, and a given name is stored trimmed.
    */
   public void forceUpdateCalculation(String nombre, double priceFor12, String currency, List<Person> people, int totalLibras, double totalCost) {
      List<Person> newPeopleList = new ArrayList<>();
      if (people != null) {
         for (Person person : people) {
            Person copiedPerson = new Person(person);
            copiedPerson.setPaid(person.isPaid());
            newPeopleList.add(copiedPerson);
         }
      }

      this.nombre = nombre != null && !nombre.trim().isEmpty() ? nombre.trim() : this.nombre;
      this.priceFor12 = priceFor12;
      this.currency = currency;
      this.people = newPeopleList;
      this.totalLibras = totalLibras;
      this.totalCost = totalCost;
      this.ultimaActualizacion = new Date();
      this.fechaModificacion = System.currentTimeMillis();
   }

   public long getId() {
      return this.id;
   }

   public void setId(long id) {
      this.id = id;
   }

   public String getNombre() {
      return this.nombre;
   }

   public void setNombre(String nombre) {
      this.nombre = nombre;
   }

   public Date getFecha() {
      return this.fecha;
   }

   public void setFecha(Date fecha) {
      this.fecha = fecha;
   }

   public Date getUltimaActualizacion() {
      return this.ultimaActualizacion;
   }

   /**
    * Keeps fechaModificacion in step with the Date; a null argument throws NullPointerException.
    */
   public void setUltimaActualizacion(Date ultimaActualizacion) {
      this.ultimaActualizacion = ultimaActualizacion;
      this.fechaModificacion = ultimaActualizacion.getTime();
   }

   public long getFechaModificacion() {
      return this.fechaModificacion;
   }

   /**
    * The reverse of setUltimaActualizacion: the millisecond value also rebuilds the Date.
    */
   public void setFechaModificacion(long fechaModificacion) {
      this.fechaModificacion = fechaModificacion;
      this.ultimaActualizacion = new Date(fechaModificacion);
   }

   public double getPriceFor12() {
      return this.priceFor12;
   }

   public void setPriceFor12(double priceFor12) {
      this.priceFor12 = priceFor12;
   }

   public String getCurrency() {
      return this.currency;
   }

   public void setCurrency(String currency) {
      this.currency = currency;
   }

   public List<Person> getPeople() {
      return this.people;
   }

   public void setPeople(List<Person> people) {
      this.people = people;
   }

   public int getTotalLibras() {
      return this.totalLibras;
   }

   public void setTotalLibras(int totalLibras) {
      this.totalLibras = totalLibras;
   }

   public double getTotalCost() {
      return this.totalCost;
   }

   public void setTotalCost(double totalCost) {
      this.totalCost = totalCost;
   }

   /**
    * A non-blank name is shown trimmed; otherwise the name is Cosecha followed by the creation
    * date as dd/MM/yyyy HH:mm.
    */
   public String getDisplayName() {
      return this.nombre != null && !this.nombre.trim().isEmpty() ? this.nombre.trim() : "Cosecha " + DateFormat.format("dd/MM/yyyy HH:mm", this.fecha);
   }

   public int getPeopleCount() {
      return this.people != null ? this.people.size() : 0;
   }

   /**
    * A null or empty people list gives 0 paid of 0, which getStatusText reports as no data.
    */
   public PaymentStats getPaymentStats() {
      if (this.people != null && !this.people.isEmpty()) {
         int total = this.people.size();
         int paid = 0;

         for (Person person : this.people) {
            if (person.isPaid()) {
               ++paid;
            }
         }

         return new PaymentStats(paid, total);
      } else {
         return new PaymentStats(0, 0);
      }
   }

   /**
    * Repairs missing currency, people and dates in place. Returns false when the id is not
    * positive, the price is negative, the people list was missing or contains null entries.
    */
   public boolean validateDataIntegrity() {
      boolean isValid = true;
      if (this.id <= 0L) {
         isValid = false;
      }

      if (this.priceFor12 < 0.0) {
         isValid = false;
      }

      // Any currency other than BOB or USD, including null, is reset to BOB without affecting the
      // result.
      if (this.currency == null || !this.currency.equals("BOB") && !this.currency.equals("USD")) {
         this.currency = "BOB";
      }

      if (this.people == null) {
         this.people = new ArrayList<>();
         isValid = false;
      } else {
         // Null entries are only flagged, not removed.
         for(int i = 0; i < this.people.size(); ++i) {
            Person person = this.people.get(i);
            if (person == null) {
               isValid = false;
            }
         }
      }

      // Missing dates are set to now but do not make the data invalid.
      if (this.fecha == null) {
         this.fecha = new Date();
      }

      if (this.ultimaActualizacion == null) {
         this.ultimaActualizacion = new Date();
      }

      return isValid;
   }

   public void debugCompleteState() {
      PaymentStats stats = this.getPaymentStats();
      stats.hashCode();
   }

   /**
    * pending is fixed at construction as total minus paid.
    */
   public static class PaymentStats {
      public final int paid;
      public final int total;
      public final int pending;

      public PaymentStats(int paid, int total) {
         this.paid = paid;
         this.total = total;
         this.pending = total - paid;
      }

      public boolean allPaid() {
         return this.paid == this.total && this.total > 0;
      }

      public boolean nonePaid() {
         return this.paid == 0;
      }

      /**
       * Returns paid as a share of 100: 3 of 4 gives 75.0, and no people gives 0.0 instead of
       * dividing by zero.
       */
      public double getPaymentPercentage() {
         return this.total > 0 ? (double)this.paid / this.total * 100.0 : 0.0;
      }

      /**
       * Checks run in order: no people first, then all paid, then none paid, and otherwise a count
       * with one decimal such as 1/4 pagados (25.0%). String.format uses the default locale, so
       * the decimal mark may be a comma.
       */
      public String getStatusText() {
         if (this.total == 0) {
            return "Sin datos";
         } else if (this.allPaid()) {
            return "Todo pagado";
         } else if (this.nonePaid()) {
            return "Todo pendiente";
         } else {
            return this.paid + "/" + this.total + " pagados (" + String.format("%.1f%%", this.getPaymentPercentage()) + ")";
         }
      }

      public String getDetailedStatusText() {
         StringBuilder sb = new StringBuilder();
         sb.append("Total: ").append(this.total);
         sb.append(", Pagados: ").append(this.paid);
         sb.append(", Pendientes: ").append(this.pending);
         // The percentage is added only when there are people, so an empty summary shows counts
         // alone.
         if (this.total > 0) {
            sb.append(" (").append(String.format("%.1f%%", this.getPaymentPercentage())).append(" pagado)");
         }

         return sb.toString();
      }
   }
}
