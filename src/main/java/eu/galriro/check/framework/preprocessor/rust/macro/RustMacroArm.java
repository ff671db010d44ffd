package eu.galriro.check.framework.preprocessor.rust.macro;

/** One rule ("matcher => transcriber") of a Rust macro_rules! definition. */
public record RustMacroArm(RustMacroTranscriber transcriber) {
}
