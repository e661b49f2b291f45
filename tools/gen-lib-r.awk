# Writes a library's R class: its own R.txt symbols (second file) with the values the app's link
# gave them (first file, target/android/R.txt). Symbols the app lacks are listed in `skipped`.
FNR == NR { key = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[key] = v; kind[key] = $1; next }
{
  key = $2 " " $3
  if (!(key in val)) { print pkg ": " $0 >> skipped; next }
  if (seen[key]++) next
  types[$2] = 1
  body[$2] = body[$2] "    public static " kind[key] " " $3 " = " val[key] ";\n"
}
END {
  print "package " pkg ";\n\npublic final class R {"
  for (ty in types) printf "  public static final class %s {\n%s  }\n", ty, body[ty]
  print "}"
}
