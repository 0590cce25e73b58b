/* Stand-in for the SmartVA scoring engine (libsmartva_rust.so), which can't be had here.
 * It gives a version, and scores rows given as a JSON array of objects: the answer is JSON built
 * from the country, the four flags, the row count and the rows themselves, or "ENGINE_ERROR"
 * when a row has no answers. */
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

const char *smartva_version(void) { return "0.1.0-standin"; }

/* Counts the rows (objects) and tells whether one of them is empty, outside string values. */
static int count_rows(const char *rows, int *empty) {
  int count = 0, in_string = 0;
  for (const char *c = rows; *c; c++) {
    if (in_string) {
      if (*c == '\\' && c[1]) c++;
      else if (*c == '"') in_string = 0;
    } else if (*c == '"') {
      in_string = 1;
    } else if (*c == '{') {
      count++;
      const char *next = c + 1;
      while (*next == ' ' || *next == '\n' || *next == '\t' || *next == '\r') next++;
      if (*next == '}') *empty = 1;
    }
  }
  return count;
}

/* Returns a malloc'd answer. */
char *smartva_score(const char *rows, const char *country, int hiv, int malaria, int hce, int freetext) {
  int empty = 0;
  int count = count_rows(rows, &empty);
  if (empty || count == 0) return strdup("ENGINE_ERROR");
  size_t size = strlen(rows) + strlen(country) + 128;
  char *out = malloc(size);
  snprintf(out, size, "{\"country\":\"%s\",\"hiv\":%d,\"malaria\":%d,\"hce\":%d,\"freetext\":%d,\"count\":%d,\"rows\":%s}",
           country, hiv, malaria, hce, freetext, count, rows);
  return out;
}

void smartva_free(char *answer) { free(answer); }
