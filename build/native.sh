# Builds the JNI stand-ins in stubs/native into target/native (x86 or Arm, JNI headers from the JDK).
set -e
JDK=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
N=${1:-target}/native; mkdir -p $N
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" "$c" -o "$N/lib$(basename "${c%.c}").so" -lm
done
