#!/usr/bin/env bash
# Run by Maven in generate-test-sources: copies src/test/java to target/src-test less the test files
# that need main classes still on the left-out list (pom property test.left.out).
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/src-test
mkdir -p target
cp -al src/test/java target/src-test
for f in ${1:-}; do
  rm -f "target/src-test/$f"
done
