/*
 * Shows one saved harvest calculation passed in as a serializable intent extra: a header with
 * name, date, price for twelve pounds, total pounds and total cost, then a list with one row per
 * person. onCreate reads the extra and, only when it is present, wires views, builds the rows,
 * attaches click handlers and fills the header, in that order. Each row's cost is the price for
 * twelve pounds scaled by that person's pounds. The share button offers WhatsApp text or a PDF,
 * whose data pdfDataOf assembles from the same calculation.
 */
package com.example.cocacalculator;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CalculationDetailActivity extends AppCompatActivity {
   private TextView tvDetailTitle;
   private TextView tvDetailDate;
   private TextView tvSummaryPrice;
   private TextView tvSummaryLibras;
   private TextView tvSummaryTotal;
   private RecyclerView recyclerViewDetailResults;
   private Button btnBackToHistory;
   private Button btnShare;
   private ImageView btnClose;
   private CalculationHistory calculation;
   private DetailResultsAdapter detailResultsAdapter;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_calculation_detail);
      // Without this extra there is nothing to show, and every later step dereferences
      // calculation, so the activity closes before any view is touched.
      this.calculation = (CalculationHistory)this.getIntent().getSerializableExtra("calculation");
      if (this.calculation == null) {
         this.finish();
      } else {
         this.initializeViews();
         this.setupRecyclerView();
         this.setupListeners();
         this.displayCalculationDetails();
      }
   }

   private void initializeViews() {
      this.tvDetailTitle = this.findViewById(R.id.tvDetailTitle);
      this.tvDetailDate = this.findViewById(R.id.tvDetailDate);
      this.tvSummaryPrice = this.findViewById(R.id.tvSummaryPrice);
      this.tvSummaryLibras = this.findViewById(R.id.tvSummaryLibras);
      this.tvSummaryTotal = this.findViewById(R.id.tvSummaryTotal);
      this.recyclerViewDetailResults = this.findViewById(R.id.recyclerViewDetailResults);
      this.btnBackToHistory = this.findViewById(R.id.btnBackToHistory);
      this.btnShare = this.findViewById(R.id.btnShare);
      this.btnClose = this.findViewById(R.id.btnClose);
   }

   /**
    * Builds one DetailResult per person in list order, passing the loop index as originalIndex so
    * each row keeps the person's position. The price covers twelve pounds, so cost scales by
    * pounds over twelve: price 60 with 30 pounds gives 60 * (30 / 12.0) = 150. Dividing by 12.0
    * keeps the fraction, whereas integer 30 / 12 would give 2 and a cost of 120.
    */
   private void setupRecyclerView() {
      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      this.recyclerViewDetailResults.setLayoutManager(layoutManager);
      List<DetailResult> detailResults = new ArrayList<>();

      for(int i = 0; i < this.calculation.getPeople().size(); ++i) {
         Person person = this.calculation.getPeople().get(i);
         int totalLibras = person.getTotalLibras();
         double cost = this.calculation.getPriceFor12() * (totalLibras / 12.0);
         detailResults.add(new DetailResult(person, totalLibras, cost, i));
      }

      this.detailResultsAdapter = new DetailResultsAdapter(detailResults, this.calculation.getCurrency());
      this.recyclerViewDetailResults.setAdapter(this.detailResultsAdapter);
   }

   private void setupListeners() {
      this.btnClose.setOnClickListener((v) -> {
         this.finish();
      });
      this.btnBackToHistory.setOnClickListener((v) -> {
         this.finish();
      });
      this.btnShare.setOnClickListener((v) -> {
         this.showShareOptions();
      });
   }

   private void showShareOptions() {
      ShareUtils.showShareDialog(this, new ShareUtils.ShareActionHandler() {
         public void onWhatsApp() {
            CalculationDetailActivity.this.shareViaWhatsApp();
         }

         public void onGeneratePdf() {
            CalculationDetailActivity.this.generatePdf();
         }
      });
   }

   private void displayCalculationDetails() {
      this.tvDetailTitle.setText(this.calculation.getDisplayName());
      // Quoted parts are literal Spanish words; MMMM with the Spanish locale gives the full month
      // name, and HH is a 24-hour clock.
      SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy 'a las' HH:mm", new Locale("es", "ES"));
      this.tvDetailDate.setText(sdf.format(this.calculation.getFecha()));
      this.tvSummaryPrice.setText(this.formatCurrency(this.calculation.getPriceFor12()));
      // Shows the stored total rather than summing the people, so it reflects whatever total was
      // saved with the calculation.
      this.tvSummaryLibras.setText(this.calculation.getTotalLibras() + " lbs");
      this.tvSummaryTotal.setText(this.formatCurrency(this.calculation.getTotalCost()));
   }

   /**
    * The currency code comes from the calculation, so every amount on this screen uses the same
    * currency.
    */
   private String formatCurrency(double amount) {
      return CurrencyUtils.formatCurrency(amount, this.calculation.getCurrency());
   }

   private void shareViaWhatsApp() {
      String content = ShareUtils.generateShareText(this.calculation);
      String title = "Resultados de Cosecha - " + this.calculation.getDisplayName();
      ShareUtils.shareWhatsApp(this, content, title);
   }

   /** The PDF's data for a saved calculation; MainActivity shares its harvest the same way. */
   static PdfGenerator.PdfData pdfDataOf(CalculationHistory calculation) {
      PdfGenerator.PdfData pdfData = new PdfGenerator.PdfData();
      pdfData.calculationName = calculation.getDisplayName();
      pdfData.calculationDate = calculation.getFecha();
      pdfData.priceFor12 = calculation.getPriceFor12();
      // A null currency falls back to BOB so the PDF always has a code, and a null people list
      // yields a PDF with no rows instead of failing.
      pdfData.currency = calculation.getCurrency() != null ? calculation.getCurrency() : "BOB";
      if (calculation.getPeople() != null) {
         for (Person person : calculation.getPeople()) {
            int totalLibras = person.getTotalLibras();
            double cost = calculation.getPriceFor12() * (totalLibras / 12.0);
            // Each row carries the raw pound entries, their total, the cost computed as in
            // setupRecyclerView and the person's paid flag.
            pdfData.rows.add(new PdfGenerator.PdfRow(person.getDisplayName(), person.getLibras(), totalLibras, cost, person.isPaid()));
         }
      }
      return pdfData;
   }

   private void generatePdf() {
      String filePath = PdfGenerator.generateAndSharePdf(this, "Calculadora_Coca", pdfDataOf(this.calculation));
      // A null path means generation failed; the message then comes from PdfGenerator's last
      // recorded error.
      if (filePath != null) {
         Toast.makeText(this, "📄 PDF generado: " + filePath, Toast.LENGTH_LONG).show();
      } else {
         Toast.makeText(this, "Error al generar PDF: " + PdfGenerator.getLastError(), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * One row of the detail list. isPaid is copied from the person when the row is built, and
    * setPaid updates both this copy and the person so the two stay in step.
    */
   public static class DetailResult {
      private Person person;
      private int totalLibras;
      private double cost;
      private int originalIndex;
      private boolean isPaid;

      public DetailResult(Person person, int totalLibras, double cost, int originalIndex) {
         this.person = person;
         this.totalLibras = totalLibras;
         this.cost = cost;
         this.originalIndex = originalIndex;
         this.isPaid = person.isPaid();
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
         if (this.person != null) {
            this.person.setPaid(paid);
         }

      }

      /**
       * Passes the row's position in the calculation's people list to the person's display name.
       */
      public String getPersonDisplayName() {
         return this.person.getDisplayName(this.originalIndex);
      }

      /**
       * Joins the person's pound entries as, for example, [3, 5, 10]; a null or empty list gives
       * [].
       */
      public String getLibrasAsString() {
         if (this.person.getLibras() != null && !this.person.getLibras().isEmpty()) {
            StringBuilder sb = new StringBuilder("[");

            for(int i = 0; i < this.person.getLibras().size(); ++i) {
               if (i > 0) {
                  sb.append(", ");
               }

               sb.append(this.person.getLibras().get(i));
            }

            sb.append("]");
            return sb.toString();
         } else {
            return "[]";
         }
      }

      public String toString() {
         return "DetailResult{person=" + this.person.getDisplayName() + ", totalLibras=" + this.totalLibras + ", cost=" + this.cost + ", isPaid=" + this.isPaid + "}";
      }
   }
}
