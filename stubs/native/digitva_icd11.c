/* Stand-in for the native ICD-11 engine (libdigitva_icd11.so), which can't be had here.
 * It initialises from the bundle and data folders it is given, failing when either is missing,
 * and answers an op with status 200 and a JSON body built from the op and its input, or 400 for
 * empty input. */
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <sys/stat.h>

static int initialised;

static int is_dir(const char *path) {
  struct stat st;
  return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

int icd11_init(const char *bundle_dir, const char *data_dir) {
  initialised = is_dir(bundle_dir) && is_dir(data_dir);
  return initialised ? 0 : 2;
}

/* Returns a malloc'd body and its length; status gets the HTTP-like status. */
char *icd11_call(const char *op, const char *input, size_t len, int *status, size_t *out_len) {
  if (!initialised) { *status = 503; return NULL; }
  if (len == 0) { *status = 400; return NULL; }
  char *out = malloc(strlen(op) + len * 6 + 64);
  size_t n = sprintf(out, "{\"op\":\"%s\",\"bytes\":%zu,\"input\":\"", op, len);
  for (size_t i = 0; i < len; i++) {
    unsigned char c = (unsigned char)input[i];
    if (c == '"' || c == '\\') { out[n++] = '\\'; out[n++] = c; }
    else if (c < 0x20) n += sprintf(out + n, "\\u%04x", c);
    else out[n++] = c;
  }
  n += sprintf(out + n, "\"}");
  *status = 200;
  *out_len = n;
  return out;
}

void icd11_free(char *body) { free(body); }
